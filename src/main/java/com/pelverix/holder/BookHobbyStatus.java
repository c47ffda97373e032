/*
 * Serializable selection flag attached to hobby items. A new instance is unselected unless the
 * constructor is given true, and setSelected changes it in place.
 */
package com.pelverix.holder;

import java.io.Serializable;

public class BookHobbyStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean selected = false;

	public BookHobbyStatus() {
		super();
	}

	public BookHobbyStatus(boolean selected) {
		super();
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
