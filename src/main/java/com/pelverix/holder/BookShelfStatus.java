/*
 * Two independent mutable flags read by BookShelfHolder.bindTexts: the box shows only while
 * editable is true, and checked is displayed only then. Because checked stays stored while
 * editable is false, a tick reappears if edit mode is switched back on.
 */
package com.pelverix.holder;

// The edit state of one shelf tile: whether edit mode may tick it, and whether it is ticked.
public class BookShelfStatus {

    private boolean editable;

    private boolean checked;

    public BookShelfStatus(boolean editable, boolean checked) {
        this.editable = editable;
        this.checked = checked;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
