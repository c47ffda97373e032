/*
 * One mutable flag per VIP offer; the holder reads it on each bind or refresh, so flipping it
 * needs a refresh to show.
 */
package com.pelverix.holder;

/** Whether a VIP offer is the one picked in the grid. */
public class VipRechargeItemStatus {

    private boolean selected;

    public VipRechargeItemStatus(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
