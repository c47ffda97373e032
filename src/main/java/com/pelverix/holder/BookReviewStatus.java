/*
 * One mutable flag per review row, set at construction and changeable later through setImported.
 */
package com.pelverix.holder;

// The view state of a review row: whether its book is on the device, so its button opens it.
public class BookReviewStatus {

    private boolean imported;

    public BookReviewStatus(boolean imported) {
        this.imported = imported;
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }
}
