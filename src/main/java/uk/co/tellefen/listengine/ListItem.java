/*
 * Mutable record for one list row: identity (id, localId, serverId), display text, dates, media
 * paths, owner and reminder data, calculation flags, and the row's ConfigField values. The
 * constructors chain, each longer one calling the next shorter, so id and title are set first.
 * Items sort by title through compareTo. hashCode works on status, updatedAt and localId, which
 * equals also compares. Several accessors read a field of another name (getDate, getTarget,
 * getFooter, getRegion) and setSubtitle writes two fields, so a getter and setter of like names
 * need not share a field.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListItem implements Comparable {
	String title;
	boolean flagged;
	/**
	 * Boxed, so it stays null until setPosition.
	 */
	Integer position;
	/**
	 * Boxed and null until set, while the accessors take and return long, so each setter must run
	 * before its getter, since unboxing null throws NullPointerException.
	 */
	private Long updatedAt, createdAt;
	
	/**
	 * All null until set; getLocalId unboxes like the time getters, so setLocalId must come first.
	 */
	Long serverId = null;
	Long localId = null;
	Long groupId = null;
	Long orderKey = null;
	Long dueDate = null;
	Integer status = null;
	/**
	 * Starts as an empty list; getTags hands out this list itself and setTags replaces it, so
	 * changes made through either reach the item.
	 */
	List<String> tags = new ArrayList<String>();

	private boolean selected = false;

	/**
	 * Set through the constructors; the no-argument one leaves it 0.
	 */
	private int id;
	private int childCount;
	/**
	 * Set by the six- and seven-argument constructors; the shorter ones leave both at 0.
	 */
	private int configId;
	private int listConfigId;
	/** The item's image (file, Drive id or drawable). */
	private String category;
	/** The item's notes, the page text of a guide row. */
	private String comment;
	/** Its URL for web items. */
	private String description;
	private String reference;
	/** The item details as JSON (ItemDetails). */
	private String version;
	private String subtitle;
	private String created, updated, createdDisplay;
	/**
	 * Both boxed and null until their setters run.
	 */
	private Double sortValue;
	private Integer sortType;
	private int userId;
	private String ownerName;
	private int ownerType;
	private boolean todoList, completed;
	private String reminderText, reminderClearedDate;
	private boolean reminderEnabled;
	private MapLocation mapLocation;
	private String imageFile, videoFile, audioFile, website, contact;
	private String originalImageFile, originalAudioFile;
	private boolean hasCalculations, hasRunningTotals, hasCalculatedSummaries;
	private String downloadUrl;
	/** The due date (ListDatabase.DATE_FORMAT), empty when none. */
	private String note;
	private Bitmap thumbnail;
	/** Local copies of the audio, image and video files of a downloaded item. */
	private String name, alias, fullName;
	private String author, detail, videoPath, label;
	private int sortKey;
	/** Row background colour, 0 for the default. */
	private int mode;
	private boolean expanded;
	private int flags;
	/** The row's field values, one per configuration field, in field order. */
	private ArrayList<ConfigField> entries = new ArrayList<ConfigField>();

	/**
	 * Leaves every field at its default; title stays null, so compareByTitle needs setTitle first.
	 */
	public ListItem() {
	}

	public ListItem(int id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Delegates to the two-argument constructor, then sets the child count; the longer
	 * constructors delegate the same way.
	 */
	public ListItem(int id, String title, int childCount) {
		this(id, title);
		this.childCount = childCount;
	}

	/**
	 * image is stored in category, the field getCategory returns.
	 */
	public ListItem(int id, String title, int childCount, int configId, int listConfigId, String image) {
		this(id, title, childCount);
		this.configId = configId;
		this.listConfigId = listConfigId;
		this.category = image;
	}

	/**
	 * notes is stored in comment, read back by getComment.
	 */
	public ListItem(int id, String title, int childCount, int configId, int listConfigId, String image, String notes) {
		this(id, title, childCount, configId, listConfigId, image);
		this.comment = notes;
	}
	
	/**
	 * The raw Comparable makes this take Object and cast it, so comparing with anything but a
	 * ListItem throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		return compareByTitle((ListItem)o);
	}

	public boolean getSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }

	public List<String> getTags() { return tags; }
	public void setTags(List<String> tags) { this.tags = tags; }

	public long getUpdatedAt() { return updatedAt; }
	public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

	public long getCreatedAt() { return createdAt; }
	public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

	public long getLocalId() {
		return localId;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	public boolean getFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}
	
	/**
	 * Combines status, updatedAt and localId with the multiplier 31, a null field counting as 0.
	 * With all three null the result is 31 × 31 × 31 = 29791. Items that equals accepts agree on
	 * all three, so they hash alike.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result	+ ((updatedAt == null) ? 0 : updatedAt.hashCode());
		result = prime * result + ((localId == null) ? 0 : localId.hashCode());
		return result;
	}

	/**
	 * Only objects of exactly this class can be equal, so a subclass instance never equals a
	 * ListItem. Each of status, updatedAt and localId must be both null or equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ListItem other = (ListItem) obj;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status) ||
				this.getSelected() != other.getSelected())
			return false;
		if (updatedAt == null) {
			if (other.updatedAt != null)
				return false;
		} else if (!updatedAt.equals(other.updatedAt))
			return false;
		if (localId == null) {
			if (other.localId != null)
				return false;
		} else if (!localId.equals(other.localId))
			return false;
		return true;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
	
	/**
	 * String.compareTo orders by UTF-16 code units and is case-sensitive; both titles must be
	 * non-null.
	 */
	public int compareByTitle(ListItem item) {
		return this.getTitle().compareTo(item.getTitle());
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
		
	}

	public Long getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(Long orderKey) {
		this.orderKey = orderKey;
	}

	public Long getDueDate() {
		return dueDate;
	}

	public void setDueDate(Long dueDate) {
		this.dueDate = dueDate;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public int getId() { return id; }

	public int getChildCount() { return childCount; }
	public void setChildCount(int childCount) { this.childCount = childCount; }

	public int getConfigId() { return configId; }
	public int getListConfigId() { return listConfigId; }

	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }

	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	/** The description read as HTML, null when there is none. */
	public CharSequence getFormattedDescription() {
		return description == null ? null : Html.fromHtml(description);
	}

	/** The title read as HTML, null when there is none. */
	public CharSequence getFormattedName() {
		return title == null ? null : Html.fromHtml(title);
	}

	public String getReference() { return reference; }
	public void setReference(String reference) { this.reference = reference; }

	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }

	/** The list loader hands the to-do due date here; the day filter and the rows read it as the note. */
	public void setSubtitle(String subtitle) { this.subtitle = subtitle; this.note = subtitle; }

	public String getCreated() { return created; }
	public void setCreated(String created) { this.created = created; }

	/**
	 * This is the stored text that getDisplayText parses.
	 */
	public void setUpdated(String updated) { this.updated = updated; }

	/** The creation date as shown. */
	public String getDate() { return createdDisplay; }
	public void setCreatedDisplay(String createdDisplay) { this.createdDisplay = createdDisplay; }

	/** The last update: the local date and time when formatted, else as stored. */
	public String getDisplayText(Context context, boolean formatted) {
		// Null, empty or unformatted requests skip parsing: null becomes "" and the others are
		// returned as stored.
		if (updated == null || updated.equals("") || !formatted) {
			return updated == null ? "" : updated;
		}
		try {
			// parse reads from the start of the string, so trailing text is ignored; a string not
			// matching the pattern goes to the catch and is returned unchanged.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(updated);
			// Date and time use the device's locale formats, joined by one space.
			return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
		} catch (ParseException e) {
			return updated;
		}
	}

	public Double getSortValue() { return sortValue; }
	public void setSortValue(Double sortValue) { this.sortValue = sortValue; }

	public Integer getSortType() { return sortType; }
	public void setSortType(Integer sortType) { this.sortType = sortType; }

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }

	public void setOwnerName(String ownerName) { this.ownerName = ownerName; }

	public void setOwnerType(int ownerType) { this.ownerType = ownerType; }

	public void setTodoList(boolean todoList) { this.todoList = todoList; }

	public void setCompleted(boolean completed) { this.completed = completed; }
	public boolean isCompleted() { return completed; }

	public void setReminderText(String reminderText) { this.reminderText = reminderText; }

	public void setReminderClearedDate(String reminderClearedDate) { this.reminderClearedDate = reminderClearedDate; }

	public void setReminderEnabled(boolean reminderEnabled) { this.reminderEnabled = reminderEnabled; }

	/** Where the item is on the map. */
	public MapLocation getTarget() { return mapLocation; }
	public void setMapLocation(MapLocation mapLocation) { this.mapLocation = mapLocation; }

	public String getImageFile() { return imageFile; }
	public void setImageFile(String imageFile) { this.imageFile = imageFile; }

	public String getVideoFile() { return videoFile; }
	public void setVideoFile(String videoFile) { this.videoFile = videoFile; }

	public String getAudioFile() { return audioFile; }
	public void setAudioFile(String audioFile) { this.audioFile = audioFile; }

	public String getWebsite() { return website; }
	public void setWebsite(String website) { this.website = website; }

	public String getContact() { return contact; }
	public void setContact(String contact) { this.contact = contact; }

	public void setOriginalImageFile(String originalImageFile) { this.originalImageFile = originalImageFile; }

	public void setOriginalAudioFile(String originalAudioFile) { this.originalAudioFile = originalAudioFile; }

	public boolean hasCalculations() { return hasCalculations; }
	public void setHasCalculations(boolean hasCalculations) { this.hasCalculations = hasCalculations; }

	public boolean hasRunningTotals() { return hasRunningTotals; }
	public void setHasRunningTotals(boolean hasRunningTotals) { this.hasRunningTotals = hasRunningTotals; }

	public boolean hasCalculatedSummaries() { return hasCalculatedSummaries; }
	public void setHasCalculatedSummaries(boolean hasCalculatedSummaries) { this.hasCalculatedSummaries = hasCalculatedSummaries; }

	public String getDownloadUrl() { return downloadUrl; }
	public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }

	public String getNote() { return note; }
	/**
	 * setNote changes note alone, while setSubtitle sets note and subtitle together.
	 */
	public void setNote(String note) { this.note = note; }

	public Bitmap getThumbnail() { return thumbnail; }
	public void setThumbnail(Bitmap thumbnail) { this.thumbnail = thumbnail; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }

	public String getFullName() { return fullName; }
	public void setFullName(String fullName) { this.fullName = fullName; }

	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }

	public String getDetail() { return detail; }
	public void setDetail(String detail) { this.detail = detail; }

	public String getVideoPath() { return videoPath; }
	public void setVideoPath(String videoPath) { this.videoPath = videoPath; }

	public void setLabel(String label) { this.label = label; }

	public int getSortKey() { return sortKey; }
	public void setSortKey(int sortKey) { this.sortKey = sortKey; }

	public int getMode() { return mode; }

	public boolean isExpanded() { return expanded; }

	/** The loader keeps an ad unit's details (JSON) in the reminder text column. */
	public String getFooter() { return reminderText; }

	/** An ad unit's end date, kept in the reminder-cleared date column. */
	public String getRegion() { return reminderClearedDate; }

	public int getFlags() { return flags; }

	public ArrayList<ConfigField> getEntries() { return entries; }
	/**
	 * Entries keep call order; getEntries returns the live list, not a copy.
	 */
	public void addEntry(ConfigField entry) { entries.add(entry); }
}
