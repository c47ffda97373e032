/*
 * A mutable holder of one chapter's text, keyed by id, with a getter and a setter for every field.
 */
package com.pelverix.model;

// The text of one online chapter; selfUsedCoin and selfUserId record what this device's user paid.
public class OnLineChapterContent {

    private String id;

    private String content;

    /**
     * A float, so fractional coin amounts survive. Read it together with selfUserId to know whose
     * payment it records; both stay 0 and null until set.
     */
    private float selfUsedCoin;

    private String selfUserId;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public float getSelfUsedCoin() {
        return selfUsedCoin;
    }

    public void setSelfUsedCoin(float selfUsedCoin) {
        this.selfUsedCoin = selfUsedCoin;
    }

    public String getSelfUserId() {
        return selfUserId;
    }

    public void setSelfUserId(String selfUserId) {
        this.selfUserId = selfUserId;
    }
}
