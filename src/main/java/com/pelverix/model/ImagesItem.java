/*
 * A read-only splash entry. The two date strings bound when it applies, imageurls lists the images
 * for that period, and clickUrl is where a tap leads. A field the source leaves out stays null.
 */
package com.pelverix.model;

import java.util.ArrayList;

// A splash entry: images shown between two dates ("yyyy-MM-dd HH:mm:ss") and a click url.
public class ImagesItem {

    private String startdate;

    private String enddate;

    private ArrayList<String> imageurls;

    private String clickUrl;

    public String getStartdate() {
        return startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public ArrayList<String> getImageurls() {
        return imageurls;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
