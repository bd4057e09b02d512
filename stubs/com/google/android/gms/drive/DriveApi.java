/*
 * Stand-in for the Google Play services Drive Android API's DriveApi: only the result type of
 * opening a file's contents.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Result;

public interface DriveApi {

	interface DriveContentsResult extends Result {

		DriveContents getDriveContents();
	}
}
