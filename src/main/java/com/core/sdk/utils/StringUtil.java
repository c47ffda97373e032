/*
 * Null-tolerant string helpers for blank tests, case mapping, file names from urls and line-break
 * removal; most of them return null for null rather than throwing.
 */
package com.core.sdk.utils;

import java.util.Locale;

public class StringUtil {

    /** True for null or text that is blank after trimming. */
    public static boolean isEmpty(String str) {
        // trim drops every char up to the space, so text made only of tabs or newlines also counts
        // as empty.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** Locale-independent lower case; null stays null. */
    public static String toLowerCase(String str) {
        // Locale.ENGLISH keeps the result the same on every device; under a Turkish default locale
        // "TITLE" would lowercase with a dotless i.
        return str == null ? null : str.toLowerCase(Locale.ENGLISH);
    }

    /** Locale-independent upper case; null stays null. */
    public static String toUpperCase(String str) {
        return str == null ? null : str.toUpperCase(Locale.ENGLISH);
    }

    /**
     * The last path segment of a url or path, without query or fragment:
     * "http://host/a/b.epub?x=1" gives "b.epub". Null stays null.
     */
    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        String path = url.trim();
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // The query is cut before the fragment, so "a/b#c?d" first becomes "a/b#c" and then "a/b".
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        // With no separator the index is -1 and the whole path is kept; a trailing slash gives "".
        return path.substring(slash + 1);
    }

    /** Removes every \r and \n and trims the ends; null stays null. */
    public static String replaceTrim_R_N(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("\r", "").replace("\n", "").trim();
    }
}
