/*
 * Turns an absolute path below the shared storage folder into a relative one and leaves any other
 * string unchanged, with null giving "".
 */
package uk.co.tellefen.listengine;

import android.os.Environment;

import java.io.File;

/**
 * Paths of picked files relative to the device's shared storage.
 */
public class FilePaths {

    /**
     * The part of path below the shared storage folder, with a leading '/' only when
     * leadingSeparator is set. A path outside that folder, a cloud id for example, is returned as
     * it is.
     */
    public static String getRelativePath(String path, boolean leadingSeparator) {
        if (path == null) {
            return "";
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Requiring the separator after root means that the root itself, and a sibling such as
        // root + "1/a", are returned unchanged.
        if (!path.startsWith(root + File.separator)) {
            return path;
        }
        // For example, with root "/storage/emulated/0", the path "/storage/emulated/0/Music/a.mp3"
        // gives "Music/a.mp3", or "/Music/a.mp3" with leadingSeparator.
        String relative = path.substring(root.length() + 1);
        return leadingSeparator ? File.separator + relative : relative;
    }
}
