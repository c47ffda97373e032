/*
 * A mutable pair of a user id and that user's last sync time. The time is stored as a formatted
 * string rather than a long, so a caller must parse it before comparing or doing arithmetic.
 */
package com.pelverix.model;

// When a user's reading progress was last synced with the server ("yyyy-MM-dd HH:mm:ss").
public class ProgressSyncDate {

    private String userId;

    private String lastUpdateDate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
}
