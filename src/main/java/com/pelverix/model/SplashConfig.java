/*
 * A read-only nesting: a SplashConfig holds a MySplash, which holds the ImagesItem list. Either
 * level can be null when unset, so a reader has to check both.
 */
package com.pelverix.model;

import java.util.ArrayList;

// The splash screen config file: the app's own splash images with their date ranges.
public class SplashConfig {

    private MySplash mySplash;

    public MySplash getMySplash() {
        return mySplash;
    }

    public static class MySplash {

        private ArrayList<ImagesItem> images;

        public ArrayList<ImagesItem> getImages() {
            return images;
        }
    }
}
