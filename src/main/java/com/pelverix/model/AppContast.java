/*
 * Holds a single compile-time flag; because it is the constant false, the fixed-splash path is off
 * in this build.
 */
package com.pelverix.model;

// Build-time constants of the app.
public class AppContast {

    /** True for a build made as a market's first release (首发): the launcher then shows the fixed splash. */
    private static final boolean FIRST_PUBLISH = false;

    public static boolean isFirstPublish() {
        return FIRST_PUBLISH;
    }
}
