package com.pelverix.model;

import java.io.Serializable;

// A bookmark in a book; the contents screen returns the chosen one to the reader.
public class Bookmark implements Serializable {

    private static final long serialVersionUID = 1L;
}
