/*
 * Holds one user's ids, role, status and flags, together with the rules for changing roles and
 * Parcel support. getRemoteId and getEffectiveRole both depend on status, which stays -1 until
 * setStatus is called. Only isAdmin, role, name and isPending go into a Parcel. A user rebuilt
 * from a Parcel therefore has ids of 0, status -1 and an empty display name, avatar and nickname.
 */
package uk.co.tellefen.listengine;

import android.os.Parcel;
import android.os.Parcelable;

public class MabUser implements Parcelable {
	private long remoteId;
	private long userId;
	private int role;
	/**
	 * -1 means no status is set: getRemoteId then returns remoteId, and getEffectiveRole returns
	 * role.
	 */
	private int status = -1;
	private boolean isAdmin = false;
	private boolean isActive = false;
	private String name = "";
	private String displayName = "";
	private String avatarUrl = "";
	private String nickname = "";
	private boolean isPending = false;

	public static final Parcelable.Creator<MabUser> CREATOR = new Parcelable.Creator<MabUser>() {
		public MabUser createFromParcel(Parcel p) {
			return readUser(p);
		}

		public MabUser[] newArray(int size) {
			return makeArray(size);
		}

		public MabUser readUser(Parcel p) {
			return new MabUser(p);
		}

		public MabUser[] makeArray(int size) {
			return new MabUser[size];
		}
	};

	/**
	 * status stays at -1 here, so getRemoteId returns the given remoteId until a status is set.
	 */
	public MabUser(long remoteId, long userId, int role, String name, String displayName, String nickname, boolean isAdmin, boolean isActive) {
		this.remoteId = remoteId;
		this.userId = userId;
		this.role = role;
		this.name = name;
		setDisplayName(displayName);
		setNickname(nickname);
		setAdmin(isAdmin);
		setActive(isActive);
	}
	/**
	 * Reads in writeToParcel's order. Fields not read keep their initial values, such as status -1
	 * and "" strings, or Java's 0 for the ids.
	 */
	protected MabUser(Parcel in) {
		isAdmin = (in.readByte() != 0) ? true : false;
		role = in.readInt();
		name = in.readString();
		isPending = (in.readByte() != 0) ? true : false;
	}

	public long getRemoteId() {
		// The stored id is given only for status -1 or 2; status 3, for example, gives 0.
		return status == -1 || status == 2 ? remoteId : 0L;
	}

	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	public long getUserId() {
		return userId;
	}

	/** The user's row id, as getRemoteId gives it. */
	public long getId() {
		return getRemoteId();
	}

	/** The name is the user's email address. */
	public String getEmail() {
		return name;
	}

	public String getUsername() {
		return name;
	}

	public int getRole() {
		return role;
	}

	/** The flag that the database reads from mapp_user_advertiser. */
	public boolean isAdvertiser() {
		return isAdmin;
	}
	
	public int getEffectiveRole() {
		// A set status overrides role: role 1 with status 4 gives 4.
		return status != -1 ? status : role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isPending() {
		return isPending;
	}

	public void setPending(boolean isPending) {
		this.isPending = isPending;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (userId ^ (userId >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Two users are equal when their userId matches and their names match after toLowerCase, so
	 * "A@x" and "a@x" count as the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MabUser other = (MabUser) obj;
		if (userId != other.userId)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.toLowerCase().equals(other.name.toLowerCase()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The label comes from AppUtils.getRoleLabel with the effective role and the admin flag,
		// using the app context's resources.
		return getDisplayName() + " ("
				+ AppUtils.getRoleLabel(AppContextProvider.getAppContext().getResources(), getEffectiveRole(), isAdmin()) + ")";
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByte((byte) (isAdmin ? 1 : 0));
		out.writeInt(role);
		out.writeString(name);
		out.writeByte((byte) (isPending ? 1 : 0));
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	/**
	 * Allowed changes are: to 0 from 0 or 1; to 1 from 0, 1 or 2; to 2 from any role except 5; to
	 * 3 only from 2; to 4 only from 3; and to 5 from any role. Any other new role is refused, so 2
	 * to 3 passes and 3 to 3 does not.
	 */
	public static boolean isAllowedTransition(int oldRole, int newRole) {
		switch (newRole) {
		case 0:
			return (oldRole == 0 || oldRole == 1);
		case 1:
			return (oldRole == 0 || oldRole == 2 || oldRole == 1);
		case 2:
			return (oldRole != 5);
		case 3:
			return (oldRole == 2);
		case 4:
			return (oldRole == 3);
		case 5:
			return true;
		}
		return false;
	}
}
