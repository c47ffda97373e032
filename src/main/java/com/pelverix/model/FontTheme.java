/*
 * A theme holder. id and the two colours have setters. bgRes and bgLocalPath have getters only, so
 * the shown code leaves them at 0 and null. A caller therefore has to decide which of the three
 * background sources is actually present.
 */
package com.pelverix.model;

// A reader theme: text colour and a background from a local file, a resource or a colour.
public class FontTheme {

    private String id;

    private int textColor;

    private int bgColor;

    private int bgRes;

    private String bgLocalPath;

    public String getId() {
        return id;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getBgRes() {
        return bgRes;
    }

    public String getBgLocalPath() {
        return bgLocalPath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
}
