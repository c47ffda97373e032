package com.core.sdk.core;

/** Address of a screen for events and messages: listeners are matched by uri. */
public class Location {

    /** Sent to this location, an event or message reaches every registered listener. */
    public static final Location any = new Location("*");

    private final String uri;

    public Location(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Location)) {
            return false;
        }
        String other = ((Location) o).uri;
        return uri == null ? other == null : uri.equals(other);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
