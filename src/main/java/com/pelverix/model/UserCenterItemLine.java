/*
 * A list-row model. title and id are fixed at construction. text, extra1 and the arrow and
 * selection flags can change afterwards through setters.
 */
package com.pelverix.model;

// A row of a settings-style list: title, row id, text, an extra value, arrow and selection marks.
public class UserCenterItemLine {

    private final String title;

    /**
     * A final int that lets a handler tell rows apart without comparing titles.
     */
    private final int id;

    private String text;

    private String extra1;

    /**
     * Rows show the arrow unless setShowArraw(false) turns it off; selected starts false and text
     * and extra1 start null.
     */
    private boolean showArraw = true;

    private boolean selected;

    public UserCenterItemLine(String title, int id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public boolean isShowArraw() {
        return showArraw;
    }

    public void setShowArraw(boolean showArraw) {
        this.showArraw = showArraw;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
