/*
 * Renders a throwable's full stack trace, causes included, into a String by printing it through a
 * PrintWriter over a StringWriter.
 */
package com.core.sdk.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // Flushing makes sure all printed text has reached the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }
}
