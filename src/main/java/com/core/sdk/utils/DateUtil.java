/*
 * Converts between epoch milliseconds and date text with a SimpleDateFormat pattern, in the
 * default locale and time zone.
 */
package com.core.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String formatDate(long millis, String pattern) {
        // A new formatter per call, since a SimpleDateFormat must not be shared across threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Parses a date text with the pattern; null or unparsable text gives 0. */
    public static long getMillonsByDateStr(String dateStr, String pattern) {
        if (dateStr == null) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed. An invalid pattern throws IllegalArgumentException,
            // which also lands in the catch and gives 0.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(dateStr.trim()).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
