package com.core.sdk.event;

/** A change of the device's network connection. */
public class NetWorkEvent {

    public enum NetWorkType {
        NONE, WIFI, MOBILE, OTHER
    }

    private final boolean available;
    private final NetWorkType netWorkType;

    public NetWorkEvent(boolean available, NetWorkType netWorkType) {
        this.available = available;
        this.netWorkType = netWorkType;
    }

    public boolean isAvailable() {
        return available;
    }

    public NetWorkType getNetWorkType() {
        return netWorkType;
    }
}
