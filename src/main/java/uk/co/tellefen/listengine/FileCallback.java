/*
 * Callback handing over a File once it is ready.
 */
package uk.co.tellefen.listengine;

import java.io.File;

public interface FileCallback {
    void onFileReady(File file);
}
