/*
 * One mutable selection flag per theme, Serializable with a fixed serialVersionUID so serialized
 * copies stay compatible as long as the fields do.
 */
package com.pelverix.holder;

import java.io.Serializable;

/**
 * Selection flag of one theme in the reader's theme row.
 */
public class FontThemeStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean selected;

    public FontThemeStatus(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
