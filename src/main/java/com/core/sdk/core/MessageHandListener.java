package com.core.sdk.core;

import android.os.Message;

/** Receives what BaseApplication delivers: events off the UI thread, messages on it. */
public interface MessageHandListener {

    void executeEvent(BaseEvent event);

    void executeMessage(Message msg);

    /** The location this listener is registered under: by default its class name. */
    default Location getLocation() {
        return new Location(getClass().getName());
    }
}
