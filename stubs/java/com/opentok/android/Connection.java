/* Part of the stand-in for a video service (see Session): a member's connection to a session. */
package com.opentok.android;

public class Connection {
    private final String connectionId;
    private final String data;

    Connection(String connectionId, String data) {
        this.connectionId = connectionId;
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /** The data the token carries for this connection; the stand-in has none. */
    public String getData() {
        return data;
    }
}
