package org.garnetor.transport.client;

import java.io.IOException;

import org.garnetor.transport.Connection;

/**
 * A connection a client opened.
 */
public interface ClientConnection extends Connection
{
    /**
     * Read timeout of the connection in milliseconds; 0 means no limit.
     */
    public void setTimeout(int millis) throws IOException;
}
