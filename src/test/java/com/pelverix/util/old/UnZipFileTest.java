package com.pelverix.util.old;

import static org.junit.Assert.assertEquals;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UnZipFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unpacksEveryEntryKeepingFolders() throws Exception {
        File zip = tmp.newFile("book.epub");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        zos.putNextEntry(new ZipEntry("mimetype"));
        zos.write("application/epub+zip".getBytes(StandardCharsets.UTF_8));
        zos.putNextEntry(new ZipEntry("OEBPS/"));
        zos.putNextEntry(new ZipEntry("OEBPS/text/第一章.xhtml"));
        zos.write("<p>第一章</p>".getBytes(StandardCharsets.UTF_8));
        zos.close();

        File dest = new File(tmp.getRoot(), "out");
        UnZipFile.unzip(zip.getPath(), dest.getPath());

        assertEquals("application/epub+zip", FileUtils.readFileToString(new File(dest, "mimetype"), StandardCharsets.UTF_8));
        assertEquals("<p>第一章</p>", FileUtils.readFileToString(new File(dest, "OEBPS/text/第一章.xhtml"), StandardCharsets.UTF_8));
    }
}
