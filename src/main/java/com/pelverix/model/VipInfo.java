/*
 * Holds VIP data. getVipFreeTime turns vipEndTime into whole days left, measured against the
 * current clock at each call.
 */
package com.pelverix.model;

// A user's VIP state from the server: when VIP ends and the gold left after buying it.
public class VipInfo {

    /**
     * The number of milliseconds in a day. The final 1000L makes the last multiply a long.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private String userID;

    /** End of the VIP period, in milliseconds; 0 when the user never had VIP. */
    private long vipEndTime;

    private float gold;

    /** When this copy was stored on the device, in milliseconds. */
    private long lastUpdateTime;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public long getVipEndTime() {
        return vipEndTime;
    }

    public float getGold() {
        return gold;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Days of VIP left, counting a started day as a whole one: 0 once the end time has passed.
     */
    public long getVipFreeTime() {
        long left = vipEndTime - System.currentTimeMillis();
        // A zero or negative remainder means VIP has ended. This also covers vipEndTime 0, which
        // is far in the past.
        if (left <= 0) {
            return 0;
        }
        // Rounds up. For example, 1.5 days left is 129,600,000 ms, and (129,600,000 + 86,399,999)
        // / 86,400,000 gives 2. Exactly one day left gives 1.
        return (left + ONE_DAY_MILLIS - 1) / ONE_DAY_MILLIS;
    }
}
