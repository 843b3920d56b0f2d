/* Part of the stand-in for a video service (see Session): a stream that a connection publishes. */
package com.opentok.android;

import java.util.UUID;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
    private final Connection connection;

    Stream(Connection connection) {
        this.connection = connection;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }
}
