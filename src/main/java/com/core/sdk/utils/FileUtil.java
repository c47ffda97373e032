/*
 * Forwards whole-file UTF-8 text reading and writing to IOUtil; IOExceptions reach the caller.
 */
package com.core.sdk.utils;

import java.io.IOException;

public class FileUtil {

    public static String getTextByFilePath(String path) throws IOException {
        return IOUtil.getFileForText(path);
    }

    public static void saveTextToFilePath(String path, String text) throws IOException {
        // IOUtil's boolean result is dropped, so a failure shows only as an exception.
        IOUtil.saveFileForText(path, text);
    }
}
