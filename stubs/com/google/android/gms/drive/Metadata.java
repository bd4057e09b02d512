/*
 * Stand-in for the Google Play services Drive Android API's Metadata: what is known of a Drive
 * file. No Drive call succeeds here, so none is ever made.
 */
package com.google.android.gms.drive;

import java.util.Date;

public abstract class Metadata {

	public abstract DriveId getDriveId();

	public abstract String getTitle();

	public abstract long getFileSize();

	public abstract Date getModifiedDate();
}
