/*
 * A serializable, mutable bean for one ranking list: id, display name and image url, each with a
 * getter and a setter and no other logic.
 */
package com.pelverix.model;

import java.io.Serializable;

// A book ranking list shown in the categories tab.
public class Rank implements Serializable {

    /**
     * A fixed version id, so serialized copies still read back while the field set stays the same.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    private String rankName;

    private String imageUrl;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getRankName() {
        return rankName;
    }

    public void setRankName(String rankName) {
        this.rankName = rankName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
