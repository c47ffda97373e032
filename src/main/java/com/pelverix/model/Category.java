package com.pelverix.model;

import java.io.Serializable;

// A category of the library.
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;
}
