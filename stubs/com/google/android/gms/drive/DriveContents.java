/*
 * Stand-in for the Google Play services Drive Android API's DriveContents: the opened contents
 * of a Drive file.
 */
package com.google.android.gms.drive;

import java.io.InputStream;

public interface DriveContents {

	InputStream getInputStream();
}
