/*
 * A serializable, mutable bean for one special: series id, name and cover image url, each with a
 * getter and a setter and no logic.
 */
package com.pelverix.model;

import java.io.Serializable;

// A special (a series of books) with its cover.
public class Special implements Serializable {

    /**
     * A fixed serialization version, so stored copies still read back while the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private String seriesID;

    private String seriesName;

    private String imageUrl;

    public String getSeriesID() {
        return seriesID;
    }

    public void setSeriesID(String seriesID) {
        this.seriesID = seriesID;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
