/*
 * Static file helpers over java.io.File and Commons IO FileUtils. Deletions swallow failures,
 * while reading and writing text throw IOException and always use UTF-8.
 */
package com.core.sdk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

public class IOUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static boolean fileExist(String path) {
        // A null path gives false rather than an exception.
        return path != null && new File(path).exists();
    }

    /** Size in bytes, 0 when the file does not exist. */
    public static long getFileSize(String path) {
        File file = new File(path);
        // A directory also gives 0, because only a regular file reports a length.
        return file.isFile() ? file.length() : 0;
    }

    /** The text after the last dot of a file name, or null when it has none. */
    public static String getFileSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // "a.tar.gz" gives "gz", "name." gives null, and ".bashrc" gives "bashrc", since a dot at
        // index 0 still counts.
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1);
    }

    public static void mkDir(String dir) {
        // The result of mkdirs is ignored; a directory that already exists is left as it is.
        new File(dir).mkdirs();
    }

    /** Deletes a file or a whole directory; a missing path is ignored. */
    public static void delete(String path) {
        if (path != null) {
            // deleteQuietly never throws, so a failed deletion goes unnoticed.
            FileUtils.deleteQuietly(new File(path));
        }
    }

    public static void deleteFile(File file) {
        FileUtils.deleteQuietly(file);
    }

    public static String getFileForText(String path) throws IOException {
        return FileUtils.readFileToString(new File(path), UTF8);
    }

    /** Writes the text as UTF-8, creating missing parent directories. */
    public static boolean saveFileForText(String path, String text) throws IOException {
        FileUtils.writeStringToFile(new File(path), text, UTF8);
        // The result is always true; a failure shows only as the IOException.
        return true;
    }

    /**
     * Free space in KB on the storage holding path (its nearest existing directory), or -1 when
     * no part of the path exists.
     */
    public static float getAvailCountForSDCard(String path) {
        File dir = path == null ? null : new File(path).getAbsoluteFile();
        // Walks up to the nearest existing ancestor, so a directory not created yet reports the
        // space of the storage it would live on.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return -1;
        }
        // Bytes divided by 1024f give KB as a fraction: 1536 bytes give 1.5.
        return dir.getUsableSpace() / 1024f;
    }
}
