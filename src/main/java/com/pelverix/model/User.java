/*
 * Holds the user and offers three derived views. isReallyTempUser reports only the server's flag.
 * isTempUser widens it to any account without a usable lgaxy. getTempNickNameBy picks a display
 * name by trying nickName, then the flag, then userID, in that order.
 */
package com.pelverix.model;

// The signed-in user: lgaxy is the password or token used to sign in again.
public class User {

    private String userID;

    private String nickName;

    private String lgaxy;

    /**
     * A float, so fractional gold survives; it is read and set as is.
     */
    private float androidGoldNum;

    /** "true" when the login moved the gold of the previous (temporary) account to this one. */
    private String isSuccess;

    private String platform;

    /** Set by the server for an account made for the device rather than registered. */
    private boolean tempUser;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getLgaxy() {
        return lgaxy;
    }

    public void setLgaxy(String lgaxy) {
        this.lgaxy = lgaxy;
    }

    public float getAndroidGoldNum() {
        return androidGoldNum;
    }

    public void setAndroidGoldNum(float androidGoldNum) {
        this.androidGoldNum = androidGoldNum;
    }

    public String getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(String isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTempUser(boolean tempUser) {
        this.tempUser = tempUser;
    }

    /**
     * The server made this account for the device; it has not been registered or bound.
     */
    public boolean isReallyTempUser() {
        return tempUser;
    }

    /**
     * The account cannot sign in again by name: a device account, or one without a stored
     * password or token. Such a user is not added to the AccountManager.
     */
    public boolean isTempUser() {
        // A blank lgaxy counts. For example, tempUser false with lgaxy "  " still gives true,
        // because trim leaves nothing.
        return tempUser || lgaxy == null || lgaxy.trim().length() == 0;
    }

    /**
     * The name to show: the nickname, else "游客" for a device account, else the user id.
     */
    public String getTempNickNameBy() {
        // A nickname of only spaces is skipped, so the choice falls through to the next step.
        if (nickName != null && nickName.trim().length() > 0) {
            return nickName;
        }
        // Uses the raw flag, not isTempUser, so a registered user without lgaxy still shows the
        // user id rather than the guest name.
        if (isReallyTempUser()) {
            return "游客";
        }
        // Null when neither a nickname nor userID was set and the flag is false.
        return userID;
    }
}
