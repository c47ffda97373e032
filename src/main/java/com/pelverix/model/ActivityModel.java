/*
 * Gson sets url by field name; with no setter, it stays null unless it is parsed.
 */
package com.pelverix.model;

// A promotion from the online config; its url opens in the web view.
public class ActivityModel {

    private String url;

    public String getUrl() {
        return url;
    }
}
