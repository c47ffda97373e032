/*
 * Holds only a name, set by Gson and read through getName; there is no setter.
 */
package com.pelverix.model;

import java.io.Serializable;

// A tag of a book; its list of books opens from the details screen.
public class BookTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }
}
