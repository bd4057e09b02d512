package uk.co.tellefen.listengine;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Protected copies of mini app databases (mabex files). A protected file is the database with
 * every byte scrambled against a repeating mask, so it does not open as a database as it is. The
 * scrambling is its own inverse: applied to a protected file it gives the plain file back. Files
 * are protected when they leave the app (uploads, installed mabex copies) and made plain again
 * where the app opens them.
 */
public class TempFileObfuscator {

    /**
     * The same mask is used in both directions; changing it leaves files already protected
     * unreadable as databases.
     */
    private static final byte[] MASK = {0x4d, 0x61, 0x62, 0x21, 0x3e, 0x17, 0x5c, 0x29};

    /**
     * Writes a protected copy of a plain file to a new temporary file and returns it, or null when
     * the copy fails. The caller deletes the copy when done with it.
     */
    public static File obfuscateToTemp(File plainFile) {
        return copyToTemp(plainFile);
    }

    /**
     * Writes a plain copy of a protected file to a new temporary file and returns it, or null when
     * the copy fails. The caller deletes the copy when done with it.
     */
    public static File restoreToTemp(File protectedFile) {
        return copyToTemp(protectedFile);
    }

    /**
     * Turns a file that has just been received in its protected form into the plain database, in
     * place, so it can be opened.
     */
    public static void loadProtected(File file) {
        scrambleInPlace(file);
    }

    /**
     * Turns a copied file into its other form, in place.
     */
    public static void obfuscateFile(File file) {
        scrambleInPlace(file);
    }

    private static File copyToTemp(File source) {
        File temp = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            temp = File.createTempFile("mab", ".tmp", AppContextProvider.getAppContext().getCacheDir());
            in = new FileInputStream(source);
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long position = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                scramble(buffer, n, position);
                out.write(buffer, 0, n);
                // A read can return fewer bytes than the buffer holds. If it returns 5003, the
                // next chunk starts at offset 5003 and begins with MASK[3], not MASK[0].
                position += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the partly written copy is deleted and null is returned, so a caller
            // never gets a half-converted copy.
            if (temp != null) {
                temp.delete();
            }
            temp = null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return temp;
    }

    private static void scrambleInPlace(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rw");
            byte[] buffer = new byte[8192];
            long position = 0;
            int n;
            while ((n = raf.read(buffer)) > 0) {
                scramble(buffer, n, position);
                // The read moved the file pointer past these bytes, so it is set back to overwrite
                // them. The write then leaves the pointer where the next read begins.
                raf.seek(position);
                raf.write(buffer, 0, n);
                position += n;
            }
        } catch (IOException e) {
            // The error is printed, not passed on, so the caller cannot tell from the call whether
            // the file was converted.
            e.printStackTrace();
        } finally {
            closeQuietly(raf);
        }
    }

    /**
     * position is the file offset of buffer[0], so the mask lines up however the file is read.
     */
    private static void scramble(byte[] buffer, int length, long position) {
        for (int i = 0; i < length; i++) {
            // Offset 10, for example, uses MASK[10 % 8], which is MASK[2].
            buffer[i] ^= MASK[(int) ((position + i) % MASK.length)];
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
