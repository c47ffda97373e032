/*
 * Holds the share record. The date is fixed at construction, while shareCount can be changed with
 * setShareCount. isFinishedByTask compares the stored date with today's date.
 */
package com.pelverix.model;

import com.core.sdk.utils.DateUtil;

// The share-for-gold record: the day ("yyyyMMdd") it was made and the shares rewarded since.
public class ShareInfo {

    private String date;

    private int shareCount;

    public ShareInfo(String date, int shareCount) {
        this.date = date;
        this.shareCount = shareCount;
    }

    public String getDate() {
        return date;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    /**
     * Today's share task is done once a share made today has been rewarded.
     */
    public boolean isFinishedByTask() {
        // Today is formatted with the same pattern as date, so plain string equality works. A
        // record from yesterday fails even with shareCount 3, and a record from today with
        // shareCount 0 fails too.
        String today = DateUtil.formatDate(System.currentTimeMillis(), "yyyyMMdd");
        return shareCount > 0 && today.equals(date);
    }
}
