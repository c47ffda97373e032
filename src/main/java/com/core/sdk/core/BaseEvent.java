package com.core.sdk.core;

import java.util.HashMap;

/** An event for the listeners registered under its location (or all of them for Location.any). */
public class BaseEvent {

    private Location from;
    private final int what;
    private Object data;
    private final HashMap<String, Object> extra = new HashMap<String, Object>();

    public BaseEvent(Location from, int what) {
        this.from = from;
        this.what = what;
    }

    public int getWhat() {
        return what;
    }

    public Location getFrom() {
        return from;
    }

    public void setFrom(Location from) {
        this.from = from;
    }

    public HashMap<String, Object> getExtra() {
        return extra;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
