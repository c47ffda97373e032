package com.core.sdk.ui.adapter;

// Common type of the different data classes that one adapter shows side by side (books, groups, adverts).
public interface AdapterEntity {
}
