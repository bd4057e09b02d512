/*
 * Holds one screen's display and tree data (ids, titles, flags, ordering, colour and a
 * general-information line) and lets it pass between Android components as a Parcel. writeToParcel
 * and the Parcel constructor must handle the same fields in the same order. path, level and
 * expanded are not written, so a copy rebuilt from a Parcel has them back at "", 0 and false. The
 * other members are plain getters and setters.
 */
package uk.co.tellefen.listengine;

import android.os.Parcel;
import android.os.Parcelable;

public class MabScreen implements Parcelable {
	/**
	 * Ids, timestamps and position start at -1, numbers at 0 and strings at "" until set; genInfo
	 * alone starts null.
	 */
	private long screenId = -1;
	private long parentId = -1;
	private String title = "";
	private String subtitle = "";
	private int type = 0;
	private boolean visible = false;
	private boolean locked = false;
	private long timestamp = -1;
	private boolean selected = false;
	private int order = 0;
	private String path = "";
	private int level = 0;
	private int position = -1;
	private boolean hidden = false;
	private long updated = -1;
	private boolean expanded = false;
	private boolean virtual = false;
	private boolean menuItem = false;
	/** The colour property (1) of the screen as stored, and that colour resolved; 0 is unset. */
	private String colorHex = "";
	private int titleColor = 0;
	/** A line of general information under the title; type 1 means a date in ms. */
	private String genInfo = null;
	private int genInfoType = 0;

	public MabScreen() {
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public long getScreenId() {
		return screenId;
	}

	public void setScreenId(long screenId) {
		this.screenId = screenId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Android rebuilds single instances and arrays from a Parcel through this public static
	 * CREATOR field, so it must stay.
	 */
	public static final Parcelable.Creator<MabScreen> CREATOR = new Parcelable.Creator<MabScreen>() {
		public MabScreen createFromParcel(Parcel p) {
			return new MabScreen(p);
		}

		public MabScreen[] newArray(int size) {
			return new MabScreen[size];
		}

	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A new field must go into both
	 * at the same place, or every later value is read from the wrong position.
	 */
	protected MabScreen(Parcel in) {
		screenId = in.readLong();
		parentId = in.readLong();
		title = in.readString();
		subtitle = in.readString();
		type = in.readInt();
		// Each boolean travels as one byte, 1 for true and 0 for false.
		visible = (in.readByte() != 0) ? true : false;
		locked = (in.readByte() != 0) ? true : false;
		timestamp = in.readLong();
		selected = (in.readByte() != 0) ? true : false;
		order = in.readInt();
		position = in.readInt();
		hidden = (in.readByte() != 0) ? true : false;
		updated = in.readLong();
		virtual = (in.readByte() != 0) ? true : false;
		menuItem = (in.readByte() != 0) ? true : false;
		colorHex = in.readString();
		titleColor = in.readInt();
		// readString returns null when null was written, so a null genInfo survives the round
		// trip.
		genInfo = in.readString();
		genInfoType = in.readInt();
	}

	@Override
	public int describeContents() {
		// Zero, because the object holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes nineteen of the twenty-two fields; the sequence here is the one the Parcel
		// constructor reads back.
		out.writeLong(screenId);
		out.writeLong(parentId);
		out.writeString(title);
		out.writeString(subtitle);
		out.writeInt(type);
		out.writeByte((byte) (visible ? 1 : 0));
		out.writeByte((byte) (locked ? 1 : 0));
		out.writeLong(timestamp);
		out.writeByte((byte) (selected ? 1 : 0));
		out.writeInt(order);
		out.writeInt(position);
		out.writeByte((byte) (hidden ? 1 : 0));
		out.writeLong(updated);
		out.writeByte((byte) (virtual ? 1 : 0));
		out.writeByte((byte) (menuItem ? 1 : 0));
		out.writeString(colorHex);
		out.writeInt(titleColor);
		out.writeString(genInfo);
		out.writeInt(genInfoType);
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		// The title alone is the object's text form, so anything that prints a screen shows its
		// title.
		return getTitle();
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	public void setMenuItem(boolean menuItem) {
		this.menuItem = menuItem;
	}

	/** The owner of the screen: the parent id (the user id in the lists with users). */
	public long getOwnerId() {
		return parentId;
	}

	public String getColorHex() {
		return colorHex;
	}

	public void setColorHex(String colorHex) {
		this.colorHex = colorHex;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public String getGenInfo() {
		return genInfo;
	}

	public int getGenInfoType() {
		return genInfoType;
	}
}
