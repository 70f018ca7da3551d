package org.ixretia.wasp.webservice;

import org.garnetor.transport.Connection;

/**
 * A service that reads the request from, and writes the reply to, the connection itself.
 */
public interface RawService
{
    /**
     * The service owns the whole exchange, reading and writing on the connection itself.
     */
    public void process(Connection connection) throws Exception;
}
