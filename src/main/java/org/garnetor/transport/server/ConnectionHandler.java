package org.garnetor.transport.server;

import java.io.IOException;

import org.garnetor.transport.Connection;

/**
 * Receives every request a server transport accepts. The transport closes the output and the
 * input after handle returns, if the handler has not.
 */
public interface ConnectionHandler
{
    /**
     * A handler may close the messages itself; the transport closes only what is still open.
     */
    public void handle(Connection connection) throws IOException;
}
