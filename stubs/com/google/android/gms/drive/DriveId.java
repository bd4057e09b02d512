/*
 * Stand-in for the Google Play services Drive Android API's DriveId: a parcelable Drive resource
 * id. Google Play services is missing here, so its file and resource answer every call with the
 * "API not connected" status and no data.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Unlike the library, equals is not overridden: equal resource ids still compare unequal.
 */
public final class DriveId implements Parcelable {

	private static final String PREFIX = "DriveId:";
	private static final int API_NOT_CONNECTED = 17;

	private final String resourceId;
	private final int resourceType;

	private DriveId(String resourceId, int resourceType) {
		this.resourceId = resourceId;
		this.resourceType = resourceType;
	}

	/** Reads "DriveId:" followed by the resource id; the resource type is unknown (-1). */
	public static DriveId decodeFromString(String s) {
		// The library decodes the text after the prefix; this stub takes it verbatim as the
		// resource id.
		if (s == null || !s.startsWith(PREFIX)) {
			throw new IllegalArgumentException("Invalid DriveId: " + s);
		}
		return new DriveId(s.substring(PREFIX.length()), -1);
	}

	public String getResourceId() {
		return resourceId;
	}

	public int getResourceType() {
		return resourceType;
	}

	public DriveFile asDriveFile() {
		// Never throws here; the library rejects an id of a folder.
		return UNAVAILABLE;
	}

	public DriveResource asDriveResource() {
		return UNAVAILABLE;
	}

	private static final DriveFile UNAVAILABLE = new DriveFile() {
		private final Status status = new Status(API_NOT_CONNECTED);

		@Override
		public PendingResult<MetadataResult> getMetadata(GoogleApiClient apiClient) {
			return new PendingResult<MetadataResult>(new MetadataResult() {
				@Override
				public Status getStatus() {
					return status;
				}

				@Override
				public Metadata getMetadata() {
					return null;
				}
			});
		}

		@Override
		public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode, DownloadProgressListener listener) {
			return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult() {
				@Override
				public Status getStatus() {
					return status;
				}

				@Override
				public DriveContents getDriveContents() {
					return null;
				}
			});
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(resourceId);
		dest.writeInt(resourceType);
	}

	public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
		@Override
		public DriveId createFromParcel(Parcel in) {
			return new DriveId(in.readString(), in.readInt());
		}

		@Override
		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
