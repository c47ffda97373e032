/*
 * A read-only pair: the shelf slot as a TmpShelfItem and an ActivityModel named am. Either field
 * is null when unset.
 */
package com.pelverix.model;

// The app's umeng online config: the shelf slot and the activity it may show.
public class UmengOnLineConfigItem {

    private TmpShelfItem tmpShelfItem;

    private ActivityModel am;

    public TmpShelfItem getTmpShelfItem() {
        return tmpShelfItem;
    }

    public ActivityModel getAm() {
        return am;
    }
}
