package com.core.sdk.core;

import android.os.Message;

/** A Message addressed to the listeners registered under a location. */
public class BaseMessage {

    private final Location location;
    private final Message message;

    public BaseMessage(Location location, Message message) {
        this.location = location;
        this.message = message;
    }

    public Location getLocation() {
        return location;
    }

    public Message getMessage() {
        return message;
    }
}
