/*
 * A serializable value holding an id and a name; both are read through getters only, and nothing
 * shown sets them.
 */
package com.pelverix.model;

import java.io.Serializable;

// A category of the library.
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private String categoryID;

    private String categoryName;

    public String getCategoryID() {
        return categoryID;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
