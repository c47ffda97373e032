/*
 * A mutable holder for a purchase reply. buyCoin is the amount charged. contentlist holds one
 * OnLineChapterContent per bought chapter, each carrying its id and text.
 */
package com.pelverix.model;

import java.util.List;

// What a chapter purchase returns: the coins charged and the bought chapters' contents.
public class OnLineBuyResult {

    private int buyCoin;

    private List<OnLineChapterContent> contentlist;

    public int getBuyCoin() {
        return buyCoin;
    }

    public void setBuyCoin(int buyCoin) {
        this.buyCoin = buyCoin;
    }

    public List<OnLineChapterContent> getContentlist() {
        return contentlist;
    }

    public void setContentlist(List<OnLineChapterContent> contentlist) {
        this.contentlist = contentlist;
    }
}
