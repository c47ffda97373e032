/*
 * A read-only wrapper; getVipInfo returns null when no VIP data was filled in.
 */
package com.pelverix.model;

// Extra user data from the server; for now the VIP state.
public class UserExtraInfo {

    private VipInfo vipInfo;

    public VipInfo getVipInfo() {
        return vipInfo;
    }
}
