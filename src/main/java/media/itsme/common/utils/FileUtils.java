/*
 * Static file helpers for external storage. resolve maps a relative name into the itsme folder
 * under the storage root; readFile, writeFile and deleteFile all go through it, so a name written
 * by one is found by the others. Text is written through encode and read back by readFile, both as
 * UTF-8. Errors never reach the caller: reads give "", writes print the stack trace, unzip returns
 * false, and close shuts every stream quietly in a finally block.
 */
package media.itsme.common.utils;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files of the app on external storage. A bare file name (readFile/writeFile/deleteFile given
 * "event.txt") lives in the app folder getRootPath() + "/itsme/"; an absolute path is used as is.
 */
public class FileUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The external storage root, without a trailing separator. */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getStoragePath() {
        return getRootPath();
    }

    /** The external storage root with a trailing separator. */
    public static String getStorageDir() {
        return getRootPath() + File.separator;
    }

    private static File resolve(String name) {
        File file = new File(name);
        // Example: "event.txt" becomes <root>/itsme/event.txt, while an absolute path is kept. A
        // relative name with folders, such as "a/b.txt", lands in itsme/a.
        return file.isAbsolute() ? file : new File(getRootPath() + "/itsme/", name);
    }

    /** The UTF-8 bytes of the text, as writeFile stores them and readFile reads them back. */
    public static byte[] encode(String text) {
        return text.getBytes(UTF8);
    }

    /** The whole file as UTF-8 text, or "" when it is missing or unreadable. */
    public static String readFile(String name) {
        File file = resolve(name);
        // isFile is false for both a missing path and a folder, so both give "".
        if (!file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The file is read in 8 KB chunks and all bytes are decoded at once at the end, so a
            // multi-byte character split across two chunks still decodes correctly.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), UTF8);
        } catch (Exception e) {
            return "";
        } finally {
            close(in);
        }
    }

    /** Replaces the file's content, creating its folder when needed. */
    public static void writeFile(byte[] data, String name) {
        File file = resolve(name);
        File dir = file.getParentFile();
        // Missing folders are created first, because FileOutputStream fails when the parent folder
        // is absent. An existing file is truncated, not appended to.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    public static void deleteFile(String name) {
        deleteFile(resolve(name));
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file, so only folders recurse. Children are deleted
        // first because a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Extracts the zip into destDir. Entries whose path would leave destDir (such as "../x")
     * fail the whole unzip. Returns true when every entry was written.
     */
    public static boolean unzipFile(File zipFile, String destDir) {
        ZipInputStream zin = null;
        try {
            File dest = new File(destDir);
            dest.mkdirs();
            // The canonical root ends with a separator so that a sibling folder such as dest2 does
            // not pass the prefix test for dest.
            String root = dest.getCanonicalPath() + File.separator;
            zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                // Canonical paths resolve ".." and symbolic links before the test. Example: with
                // dest /d, the entry "../x" resolves to /x, which does not start with "/d/", so
                // the unzip stops and returns false. Entries written before it remain on disk.
                if (!target.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are also created for file entries, because a zip need not list a
                // folder entry before the files inside it.
                target.getParentFile().mkdirs();
                // Each entry's stream is closed in its own finally block, so a failed write still
                // releases that file.
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    int n;
                    // read returns -1 at the end of the current entry, not of the whole zip;
                    // getNextEntry then moves to the next entry.
                    while ((n = zin.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    close(out);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(zin);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
