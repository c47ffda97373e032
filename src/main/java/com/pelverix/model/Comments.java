package com.pelverix.model;

// A reader's comment on a book.
public class Comments {
}
