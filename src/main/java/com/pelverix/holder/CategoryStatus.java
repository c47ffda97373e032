package com.pelverix.holder;

// The view state of a category cell; the cells keep none yet.
public class CategoryStatus {
}
