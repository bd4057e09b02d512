/*
 * Stand-in for the Google Play services Drive Android API's DriveFile: a Drive file whose
 * contents can be opened.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource {

	int MODE_READ_ONLY = 268435456;

	PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode, DownloadProgressListener listener);

	interface DownloadProgressListener {
	}
}
