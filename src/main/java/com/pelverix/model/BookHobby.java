/*
 * Holds a preference entry together with its display data: name, description, an image resource id
 * and a background colour.
 */
package com.pelverix.model;

// A reading preference chosen on first launch and on the hot tab.
public class BookHobby {

    private int id;

    private String name;

    private int orderNum;

    /**
     * An Android resource id for the hobby's picture; it is 0 when never set.
     */
    private int imgResourceId;

    private int bgColor;

    private String desc;

    /**
     * Leaves every field at its default, for filling through setters or Gson.
     */
    public BookHobby() {
    }

    /**
     * Sets only id and name; the image, colour, order and description stay at their defaults.
     */
    public BookHobby(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public int getImgResourceId() {
        return imgResourceId;
    }

    public void setImgResourceId(int imgResourceId) {
        this.imgResourceId = imgResourceId;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
