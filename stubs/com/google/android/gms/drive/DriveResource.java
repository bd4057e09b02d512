/*
 * Stand-in for the Google Play services Drive Android API's DriveResource: a Drive file or
 * folder whose metadata can be asked for.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveResource {

	PendingResult<MetadataResult> getMetadata(GoogleApiClient apiClient);

	interface MetadataResult extends Result {

		Metadata getMetadata();
	}
}
