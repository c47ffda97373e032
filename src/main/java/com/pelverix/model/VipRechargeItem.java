/*
 * An immutable offer: both values are fixed at construction. For example, new VipRechargeItem(30,
 * 300) is 30 days for 300 gold.
 */
package com.pelverix.model;

// A VIP offer: dayNum days of VIP for goldNum gold.
public class VipRechargeItem {

    private final int dayNum;

    private final int goldNum;

    public VipRechargeItem(int dayNum, int goldNum) {
        this.dayNum = dayNum;
        this.goldNum = goldNum;
    }

    public int getDayNum() {
        return dayNum;
    }

    public int getGoldNum() {
        return goldNum;
    }
}
