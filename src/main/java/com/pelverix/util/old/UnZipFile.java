package com.pelverix.util.old;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zip file (an EPUB) into a folder. */
public class UnZipFile {

    /** Writes every entry of the zip at zipPath under destDir, keeping the entries' folders. */
    public static void unzip(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir).getCanonicalFile();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dest, entry.getName()).getCanonicalFile();
                // an entry named like "../x" would land outside the folder
                if (!out.getPath().startsWith(dest.getPath() + File.separator)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = zis.read(buf)) != -1) {
                        os.write(buf, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zis.close();
        }
    }
}
